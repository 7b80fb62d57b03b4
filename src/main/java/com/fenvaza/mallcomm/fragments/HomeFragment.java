/*
 * Lists the buttons that ApiManager loads, one row per button title, and hands a tapped row's
 * ButtonConfig to ButtonActionHandler. The list view is built in code and stays empty until the
 * load answers. The buttons field keeps the same order as the adapter's titles, so a row's
 * position picks its button.
 */
package com.fenvaza.mallcomm.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenvaza.mallcomm.Helpers.ActionCallback;
import com.fenvaza.mallcomm.Helpers.ButtonActionHandler;
import com.fenvaza.mallcomm.api.managers.ApiManager;
import com.fenvaza.mallcomm.api.model.ButtonConfig;
import com.fenvaza.mallcomm.urconnect.R;

import java.util.ArrayList;
import java.util.List;

/** The mall's buttons, by title; a tap carries out the button's action. */
public class HomeFragment extends BaseFragment {

    /**
     * Filled only by a successful load, and cleared first, so a later load replaces the buttons
     * rather than adding to them.
     */
    private final List<ButtonConfig> buttons = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        listView.setOnItemClickListener((parent, view, position, id) ->
                ButtonActionHandler.handleAction(view.getContext(), this, buttons.get(position), new ActionCallback()));

        ApiManager.getInstance().loadButtons().execute(response -> {
            // The answer may arrive after the fragment has left its activity, where requireContext
            // would throw.
            if (!isAdded()) {
                return;
            }
            if (!response.isSuccessful()) {
                response.showError(requireContext());
                return;
            }
            buttons.clear();
            buttons.addAll(ApiManager.getInstance().getButtons());
            List<String> titles = new ArrayList<>();
            for (ButtonConfig button : buttons) {
                titles.add(button.title);
            }
            listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titles));
        });
        return listView;
    }

    @Override
    public String getTitle() {
        return getString(R.string.app_name);
    }
}
