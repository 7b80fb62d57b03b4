/*
 * Every change of the search field sends a centres query, each accepted answer rebuilds the list,
 * and a tap registers the user at the tapped centre and closes the screen on success. centreIds
 * and the list rows are filled together from one answer, so a row's position is its centre's index
 * in centreIds.
 */
package com.fenvaza.mallcomm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.fenvaza.mallcomm.api.ApiClient;
import com.fenvaza.mallcomm.urconnect.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Lists the server's centres that match what is typed; choosing one registers the user there. */
public class SearchCentreActivity extends BaseActivity {

    private final List<Integer> centreIds = new ArrayList<>();
    private EditText searchField;
    private ListView centreList;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SearchCentreActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_centre);
        setTitle(R.string.pref_title_register_for_another_store);
        searchField = findViewById(R.id.centreSearch);
        centreList = findViewById(R.id.centreList);
        centreList.setOnItemClickListener((parent, view, position, id) -> register(centreIds.get(position)));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        // Sends a first query for the still-empty field when the screen opens.
        search("");
    }

    private void search(String text) {
        ApiClient.ApiRequest.centres(text).execute(response -> {
            JSONArray centres = response.getJson() != null ? response.getJson().optJSONArray("centres") : null;
            // an answer to text that has since been changed is dropped
            if (centres == null || !text.equals(searchField.getText().toString())) {
                return;
            }
            List<String> names = new ArrayList<>();
            // Cleared only once an answer is accepted, so a dropped answer leaves ids and shown
            // rows matching.
            centreIds.clear();
            for (int i = 0; i < centres.length(); i++) {
                JSONObject centre = centres.optJSONObject(i);
                centreIds.add(centre.optInt("id"));
                names.add(centre.optString("name"));
            }
            centreList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        });
    }

    private void register(int centreId) {
        ApiClient.ApiRequest.registerAtCentre(centreId).execute(response -> {
            if (response.isSuccessful()) {
                // Shows the server's message and closes; on failure the screen stays, so another
                // centre can be chosen.
                Toast.makeText(this, response.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            } else {
                response.showError(this);
            }
        });
    }
}
