/*
 * Declares an empty class with no fields or methods.
 */
package com.bellero.costco.ui.view;

public class NotifyView 
{
}
