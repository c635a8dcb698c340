// Stand-in for the BoomMenu library (not served): how the sub-buttons come out; PARABOLA swings them in one after another.
package com.nightonke.boommenu.b;

public enum a_2 {
    PARABOLA
}
