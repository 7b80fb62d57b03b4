/*
 * Declares an abstract subclass of ItemListFragment that adds no members of its own.
 */
package com.fenvaza.mallcomm.feed;

public abstract class NoEmptyStateFragment extends ItemListFragment {
}
