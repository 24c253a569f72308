/*
 * Lists the services declared by one stored app. onCreate reloads the AppItem by id and fetches
 * its PackageInfo with GET_SERVICES, and onCreateView fills a two-line list with one row per
 * ServiceInfo. Each row shows the class name on the first line and its package on the second. If
 * the package cannot be resolved or the app has no services, the list is hidden and the empty view
 * shows a fixed message.
 */
package it.evrovex.apklauncher.activity.info;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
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

public class ServicesInfoFragment extends Fragment {

    private static final String ARG_APP_ITEM_ID = "appItemId";
    private AppItem appItem = null;
    private PackageInfo packageInfo = null;
    private ApplicationInfo appInfo = null;
    private ListViewAdapter<ServiceInfo> adapter = null;

    /**
     * Only the id goes into the arguments; the item is reloaded from it in onCreate.
     */
    public static Fragment newInstance(AppItem appItem) {

        Fragment fragment = new ServicesInfoFragment();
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
            // GET_SERVICES is what fills packageInfo.services; without it the array stays null. If
            // either lookup throws, the rest of the try is skipped and the error is logged.
            packageInfo = getActivity().getPackageManager().getPackageInfo(appItem.packageName,
                    PackageManager.GET_SERVICES);
            appInfo = getActivity().getPackageManager().getApplicationInfo(appItem.packageName, 0);
        } catch (Exception e) {
            Logger.error("Exception : " + ActivityHelper.printException(e, false));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_info_fragment_services, container, false);

        adapter = new ListViewAdapter<ServiceInfo>(getActivity(), android.R.layout.simple_list_item_2) {
            @Override
            public void populateView(int position, ViewHolder holder, ServiceInfo o) {
                // Splits the fully qualified name at its last dot. For
                // "com.example.sync.UploadService", text1 shows "UploadService" and text2 shows
                // "com.example.sync".
                int lastPoint = o.name.lastIndexOf(".");
                holder.setText(android.R.id.text1, o.name.substring(lastPoint + 1));
                holder.setText(android.R.id.text2, o.name.substring(0, lastPoint));
            }
        };
        // Auto notify is off while the rows are added; setAdapter below makes the list read them.
        adapter.setAutoNotifyDataSetChanged(false);
        adapter.clear();

        // packageInfo stays null when the package could not be resolved: no service is listed.
        ServiceInfo[] requestedServices = packageInfo == null ? null : packageInfo.services;
        if (requestedServices != null) {
            for (int i = 0; i < requestedServices.length; i++) {
                adapter.addItem(requestedServices[i]);
            }
        }

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        listView.setAdapter(adapter);
        // Null means the package was not resolved; a zero-length array means it declares no
        // services.
        if (requestedServices == null || requestedServices.length == 0) {
            emptyView.setText(R.string.noServiceRequired);
            listView.setVisibility(View.GONE);
        }


        return rootView;
    }

}
