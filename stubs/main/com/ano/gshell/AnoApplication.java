// Stand-in for the game shell's application class that VoyageApplication extends: a plain
// Application.
package com.ano.gshell;

import android.app.Application;

public class AnoApplication extends Application {
}
