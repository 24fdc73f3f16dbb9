/*
 * Stand-in for the vendor runtime's business process data: the page data handed to a business
 * process action. The object-window code always passes null, so it carries nothing here.
 */
package com.velvora.awe.dw.handler;

public class BusinessProcessData {
}
