package com.evdevel.linkmanager.ui;

/**
 * The six update flags of a reciprocal links update, in the order of ViewFlags.
 */
public class UpdateFlags extends ViewFlags {

    public UpdateFlags(boolean flagOne, boolean flagTwo, boolean flagThree, boolean flagFour,
            boolean flagFive, boolean flagSix) {
        super(flagOne, flagTwo, flagThree, flagFour, flagFive, flagSix);
    }
}
