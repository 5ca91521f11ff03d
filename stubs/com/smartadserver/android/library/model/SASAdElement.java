// Stand-in for SmartAdServer's loaded-ad description: no ad ever loads here, so none is made.
package com.smartadserver.android.library.model;

public class SASAdElement {
}
