package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Dialog fragment holding a list, with the list calls of a ListFragment. The list is the view with
 * id android.R.id.list in the fragment's layout, or the whole view when none is given.
 */
public class AzimovListDialog_F extends AzimovDialog_F {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        return list;
    }

    public ListView getListView() {
        View view = getView();
        return view instanceof ListView ? (ListView) view : (ListView) view.findViewById(android.R.id.list);
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * Shows the list, or hides it behind the progress view (android.R.id.progress) when the layout
     * has one.
     */
    public void setListShown(boolean shown) {
        getListView().setVisibility(shown ? View.VISIBLE : View.GONE);
        View progress = getView().findViewById(android.R.id.progress);
        if (progress != null) {
            progress.setVisibility(shown ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        getListView().setAdapter(null);
        super.onDestroyView();
    }
}
