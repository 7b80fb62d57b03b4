/*
 * An abstract ItemListFragment that adds nothing of its own.
 */
package com.fenvaza.mallcomm.fragments.feed.favorites;

import com.fenvaza.mallcomm.feed.ItemListFragment;

public abstract class FavoritesFragment extends ItemListFragment {
}
