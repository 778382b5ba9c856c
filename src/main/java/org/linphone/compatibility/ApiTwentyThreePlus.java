/*
 * Applies a text appearance style resource to a TextView through the platform's single-argument
 * setter.
 */
package org.linphone.compatibility;

import android.widget.TextView;

public class ApiTwentyThreePlus {
    public static void setTextAppearance(TextView textView, int textAppearance) {
        textView.setTextAppearance(textAppearance);
    }
}
