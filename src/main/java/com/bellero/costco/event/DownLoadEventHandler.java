/*
 * An EventHandler subtype with no members of its own, so it behaves as EventHandler does.
 */
package com.bellero.costco.event;

public class DownLoadEventHandler extends EventHandler{
}
