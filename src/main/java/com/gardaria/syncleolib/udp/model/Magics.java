/*
 * Holds the two magic byte sequences, discover and iamhere, with equality and hashing over array
 * contents rather than array identity.
 */
package com.gardaria.syncleolib.udp.model;

import com.gardaria.syncleolib.utils.ByteUtils;

import java.util.Arrays;

public class Magics {
    public byte[] discover;
    public byte[] iamhere;

    public Magics(byte[] discover, byte[] iamhere){
        this.discover = discover;
        this.iamhere = iamhere;
    }

    @Override public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        Magics magics = (Magics)o;

        // Arrays.equals treats two null arrays as equal and otherwise compares element by element.
        if(!Arrays.equals(discover, magics.discover)) return false;
        return Arrays.equals(iamhere, magics.iamhere);
    }

    /**
     * Arrays.hashCode gives 0 for null, so hashing never throws and stays consistent with equals.
     */
    @Override public int hashCode() {
        int result = Arrays.hashCode(discover);
        result = 31 * result + Arrays.hashCode(iamhere);
        return result;
    }

    public String toString() {
        return "Magics {"+"\n"+
                "\t\tdiscover=" + ByteUtils.bytesToHex(discover)+"\n"+
                "\t\tiamhere=" + ByteUtils.bytesToHex(iamhere)+"\n"+
                "\t"+"}";
    }
}
