/*
 * Keeps the last list of home-screen buttons loaded from the server and finds a button by category
 * id. loadButtons fetches and parses the list, and replaces the stored list only when all of it
 * parsed; readers on any thread see either the old list or the new one.
 */
package com.fenvaza.mallcomm.api.managers;

import com.fenvaza.mallcomm.api.ApiClient;
import com.fenvaza.mallcomm.api.model.ButtonConfig;
import com.fenvaza.mallcomm.api.result.AsyncResult;
import com.fenvaza.mallcomm.api.result.Response;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** The mall's buttons as the server last sent them; the RSS buttons are the categories. */
public class ApiManager {

    /**
     * Created eagerly when the class loads, so every caller shares one list.
     */
    private static final ApiManager INSTANCE = new ApiManager();

    /**
     * Replaced as a whole, never changed in place; volatile makes the new list visible to other
     * threads.
     */
    private volatile List<ButtonConfig> buttons = new ArrayList<>();

    public static ApiManager getInstance() {
        return INSTANCE;
    }

    /**
     * Gives the stored list itself, not a copy.
     */
    public List<ButtonConfig> getButtons() {
        return buttons;
    }

    /** The category with that id, or null when the server has sent none. */
    public ButtonConfig getCategory(int id) {
        // A linear search that returns the first match. fromJson sets -1 when category_id is
        // absent, so getCategory(-1) matches any button sent without one.
        for (ButtonConfig button : buttons) {
            if (button.categoryId == id) {
                return button;
            }
        }
        return null;
    }

    /** Fetches the buttons; the Response's data is their list. */
    public AsyncResult loadButtons() {
        return new AsyncResult(() -> {
            // The inner request runs in place, on whichever thread runs this work.
            Response response = ApiClient.ApiRequest.buttons().execute();
            JSONArray array = response.getJson() != null ? response.getJson().optJSONArray("buttons") : null;
            if (response.isSuccessful() && array != null) {
                List<ButtonConfig> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // getJSONObject throws when an entry is not an object; AsyncResult.execute
                    // catches that, the Response becomes Unknown and the old list stays.
                    list.add(ButtonConfig.fromJson(array.getJSONObject(i)));
                }
                // Swapped in only after every entry has parsed.
                buttons = list;
                response.setData(list);
            }
            return response;
        });
    }
}
