/*
 * A platform Activity subclass that adds no members or behaviour.
 */
package com.lanredex.container;

import android.app.Activity;

public class BaseActivity extends Activity {
}
