/*
 * Declares a public final class that holds no fields, methods or logic.
 */
package com.caldavel.gmsupersdk;

public final class ChatQPDialog$MyWebViewClient_IA {
}
