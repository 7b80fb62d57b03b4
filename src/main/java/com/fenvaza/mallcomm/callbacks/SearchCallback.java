package com.fenvaza.mallcomm.callbacks;

/**
 * Receives the text to search for, such as a suggestion title chosen in ItemAdapter.
 */
public interface SearchCallback {
    void onSearch(String searchString);
}
