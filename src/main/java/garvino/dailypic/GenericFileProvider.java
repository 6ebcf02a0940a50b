package garvino.dailypic;

import android.support.v4.a.b_2;

/**
 * Declares no members; all behaviour comes from the superclass.
 */
public class GenericFileProvider extends b_2 {
}
