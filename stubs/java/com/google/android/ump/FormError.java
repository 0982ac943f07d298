// Stand-in for UMP's FormError: what a failed consent update or form reports (none fails here).
package com.google.android.ump;

public interface FormError {
    int getErrorCode();

    String getMessage();
}
