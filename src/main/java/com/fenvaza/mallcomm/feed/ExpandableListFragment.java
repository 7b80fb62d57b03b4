package com.fenvaza.mallcomm.feed;

/**
 * Declares nothing of its own; an abstract ItemListFragment for subclasses to extend.
 */
public abstract class ExpandableListFragment extends ItemListFragment {
}
