/*
 * A fragment that lists every stored search history in a ListView, giving the adapter the host
 * activity as PrpCommands.
 */
package br.com.ixrinia.prp.mobile.prp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import br.com.ixrinia.prp.mobile.R;
import br.com.ixrinia.prp.mobile.data.SearchHistory;
import br.com.ixrinia.prp.mobile.interfaces.PrpCommands;
import br.com.ixrinia.prp.mobile.prp.data.FlowListAdapter;
import br.com.ixrinia.prp.mobile.prp.util.AppUtil;

import java.util.List;

public class ResultHistoryActivity extends Fragment {

    private static final String TAG = "Client.ResultHistoryActivity";
    private PrpCommands prpController;


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "ON CREATE");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement PrpCommands, or this cast throws ClassCastException on
        // attach.
        prpController = (PrpCommands) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Histories are read each time the view is created, so the list shows the stored state on
        // each return.
        List<SearchHistory> allFlows = AppUtil.instance().getAllHistories();
        View mainView = inflater.inflate(R.layout.flow_history, container, false);
        ListView flowHistory = (ListView) mainView.findViewById(R.id.flowHistoryList);
        flowHistory.setAdapter(new FlowListAdapter(getActivity(), prpController, allFlows));
        return mainView;
    }
}
