// Stand-in for the BoomMenu library (not served): the kind of sub-button; HAM is a wide bar with icon and text.
package com.nightonke.boommenu.b;

public enum b {
    HAM
}
