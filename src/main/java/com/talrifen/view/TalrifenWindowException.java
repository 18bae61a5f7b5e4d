/*
 * A plain checked exception with the four usual Exception constructors, each of which passes its
 * message and cause straight to the superclass.
 */
package com.talrifen.view;

/**
 * Checked exception declared by TalrifenWindow's resize and map members.
 */
public class TalrifenWindowException extends Exception {

    public TalrifenWindowException() {
        super();
    }

    public TalrifenWindowException(String detailMessage) {
        super(detailMessage);
    }

    public TalrifenWindowException(Throwable throwable) {
        super(throwable);
    }

    public TalrifenWindowException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }


}
