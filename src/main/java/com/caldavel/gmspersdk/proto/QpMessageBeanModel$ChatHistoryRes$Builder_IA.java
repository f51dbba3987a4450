/*
 * Declares a public final class that holds no fields, methods or logic.
 */
package com.caldavel.gmspersdk.proto;

public final class QpMessageBeanModel$ChatHistoryRes$Builder_IA {
}
