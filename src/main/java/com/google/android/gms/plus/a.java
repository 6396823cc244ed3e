/*
 * Callback type with a single method that receives an Intent.
 */
package com.google.android.gms.plus;

import android.content.Intent;

public interface a {
  void a(Intent intent);
}
