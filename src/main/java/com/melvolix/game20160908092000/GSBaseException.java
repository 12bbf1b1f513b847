/*
 * An empty class that declares no fields, methods or superclass.
 */
package com.melvolix.game20160908092000;

public class GSBaseException
{
}
