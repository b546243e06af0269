/*
 * One shared holder for an array of X/Y pairs. The holder is created when the class loads.
 * setPointers stores the given array reference and getPointers returns that same reference, which
 * is null until the first set.
 */
package com.torsatia.android.findsterduo.utils;

public class PointerArray {
    private Pointer[] pointers;

    public static class Pointer{
        /**
         * The -1 defaults are always overwritten, since the only constructor assigns both
         * coordinates.
         */
        private int pointerX = -1;
        private int pointerY = -1;

        public Pointer(int X, int Y){
            this.pointerX = X;
            this.pointerY = Y;
        }

        public int getPointerX() { return this.pointerX; }
        public int getPointerY() { return this.pointerY; }
    }

    private PointerArray(){
    }

    static PointerArray instance = new PointerArray();
    public static PointerArray getInstance(){ return instance; }

    public Pointer[] getPointers(){ return pointers; }
    public void setPointers(Pointer[] pointers){ this.pointers = pointers; }
}
