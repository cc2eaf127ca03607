/*
 * Named text sizes that ListItemHolder.setTextSizeLiterally maps to sp values.
 */
package com.veltatra.upnptool.ui;

public enum LiteralSize
{
    SMALL,
    MEDIUM,
    LARGE,
}
