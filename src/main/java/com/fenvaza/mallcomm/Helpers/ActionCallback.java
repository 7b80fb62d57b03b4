package com.fenvaza.mallcomm.Helpers;

/** Handed to ButtonActionHandler.handleAction by a button's caller. */
public class ActionCallback {
}
