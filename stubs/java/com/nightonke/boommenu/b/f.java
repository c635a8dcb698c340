// Stand-in for the BoomMenu library (not served): where the sub-buttons are placed; HAM_4_1 is four bars in one column.
package com.nightonke.boommenu.b;

public enum f {
    HAM_4_1
}
