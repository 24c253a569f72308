/*
 * Lists the permissions requested by one stored app. onCreate reloads the AppItem by id and
 * fetches its PackageInfo with GET_PERMISSIONS, and onCreateView puts each requested permission
 * name into a single-line list. When nothing is requested or the package cannot be found, the list
 * is hidden and the empty view shows a fixed message instead.
 */
package it.evrovex.apklauncher.activity.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvatec.Logger;
import com.dorvatec.util.ActivityHelper;

import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.util.ListViewAdapter;
import it.evrovex.apklauncher.util.ViewHolder;

public class PermissionsInfoFragment extends Fragment {

    private static final String ARG_APP_ITEM_ID = "appItemId";
    private AppItem appItem = null;
    private PackageInfo packageInfo = null;
    private ListViewAdapter<String> adapter = null;

    /**
     * Only the item id is stored in the arguments; onCreate reloads the item from it.
     */
    public static Fragment newInstance(AppItem appItem) {

        Fragment fragment = new PermissionsInfoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_APP_ITEM_ID, appItem.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("Creating fragment " + getClass().getName());
        super.onCreate(savedInstanceState);

        appItem = AppItem.findById(AppItem.class, getArguments().getLong(ARG_APP_ITEM_ID));
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled. On failure the
            // exception is logged and packageInfo stays null.
            packageInfo = getActivity().getPackageManager().getPackageInfo(appItem.packageName,
                    PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            Logger.error("Exception : " + ActivityHelper.printException(e, false));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_info_fragment_permissions, container, false);

        adapter = new ListViewAdapter<String>(getActivity(), android.R.layout.simple_list_item_1) {
            @Override
            public void populateView(int position, ViewHolder holder, String o) {
                // Each row shows the full permission name in the single text view of the built-in
                // one-line layout.
                holder.setText(android.R.id.text1, o);
            }
        };

        adapter.clear();
        // Auto notify is turned off before the items are added; the list reads them when
        // setAdapter is called below.
        adapter.setAutoNotifyDataSetChanged(false);

        // packageInfo stays null when the package could not be resolved: no permission is listed.
        String[] requestedPermissions = packageInfo == null ? null : packageInfo.requestedPermissions;
        if (requestedPermissions != null) {
            for (int i = 0; i < requestedPermissions.length; i++) {
                adapter.addItem(requestedPermissions[i]);
            }
        }

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);

        listView.setAdapter(adapter);
        // Covers both an unresolved package (null) and an app that requests nothing (an empty
        // array).
        if (requestedPermissions == null || requestedPermissions.length == 0) {
            emptyView.setText(R.string.noPermissionRequired);
            listView.setVisibility(View.GONE);
        }


        return rootView;
    }

}
