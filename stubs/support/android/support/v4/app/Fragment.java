/*
 * Stand-in for the Support Library's android.support.v4.app.Fragment, which no reachable registry
 * serves. It is the platform's own Fragment, so a plain Activity's FragmentManager hosts it.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
