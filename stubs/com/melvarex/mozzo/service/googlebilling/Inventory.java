// Stand-in for Google Play's in-app billing inventory: the items the user owns, none here.
package com.melvarex.mozzo.service.googlebilling;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>();
    }
}
