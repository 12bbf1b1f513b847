/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.melvolix.game20160908092000;

public class GLShareToThirdParty  {
}
