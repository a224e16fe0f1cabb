/*
 * Gson-mapped holder for four locale strings named locale1 through locale4. @Expose matters only
 * when Gson is built to exclude fields without that annotation. equals and hashCode compare all
 * four fields with null-aware logic.
 */
package com.belronor.wtinsight;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class SunLocale {
    @SerializedName("locale1")
    @Expose
    private String locale1;
    @SerializedName("locale2")
    @Expose
    private String locale2;
    @SerializedName("locale3")
    @Expose
    private String locale3;
    @SerializedName("locale4")
    @Expose
    private String locale4;

    public String getLocale1() {
        return locale1;
    }

    public String getLocale2() {
        return locale2;
    }

    public String getLocale3() {
        return locale3;
    }

    public String getLocale4() {
        return locale4;
    }

    /**
     * Goes field by field and returns at the first mismatch. Two null fields are equal, and a null
     * field never equals a non-null one. The last field decides the result directly.
     */
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(!(o instanceof SunLocale)) {
            return false;
        } else {
            SunLocale sunLocale = (SunLocale)o;
            // Calling equals on our own non-null value covers the case where the other value is
            // null, which gives false.
            if(this.locale1 != null) {
                if(!this.locale1.equals(sunLocale.locale1)) {
                    return false;
                }
            } else if(sunLocale.locale1 != null) {
                return false;
            }

            if(this.locale2 != null) {
                if(!this.locale2.equals(sunLocale.locale2)) {
                    return false;
                }
            } else if(sunLocale.locale2 != null) {
                return false;
            }

            if(this.locale3 != null) {
                if(!this.locale3.equals(sunLocale.locale3)) {
                    return false;
                }
            } else if(sunLocale.locale3 != null) {
                return false;
            }

            if(this.locale4 != null) {
                return this.locale4.equals(sunLocale.locale4);
            } else {
                return sunLocale.locale4 == null;
            }
        }
    }

    public int hashCode() {
        // Uses a 31-based polynomial with null hashing to 0. All four fields null gives 0. If only
        // locale1 is "a" (hash 97), the result is 97*31*31*31 = 2889727.
        int result = ((this.locale1 != null ? this.locale1.hashCode() : 0) * 31 + (this.locale2 != null ? this.locale2.hashCode() : 0)) * 31 + (this.locale3 != null ? this.locale3.hashCode() : 0);
        result = 31 * result + (this.locale4 != null ? this.locale4.hashCode() : 0);
        return result;
    }

    @NonNull
    public String toString() {
        // Null fields print as 'null' inside the quotes, so they cannot be told apart from the
        // literal string "null".
        return "SunLocale{locale1='" + this.locale1 + '\'' + ", locale2='" + this.locale2 + '\'' + ", locale3='" + this.locale3 + '\'' + ", locale4='" + this.locale4 + '\'' + '}';
    }
}
