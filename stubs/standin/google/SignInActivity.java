// Stand-in for Play services' sign-in screen: lists the device's Google accounts; choosing one signs it in.
package standin.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignInActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        Account[] accounts = AccountManager.get(this).getAccountsByType(Accounts.TYPE);
        TextView title = new TextView(this);
        title.setText(accounts.length == 0 ? "No Google account on this device" : "Choose an account");
        list.addView(title);
        for (final Account a : accounts) {
            Button b = new Button(this);
            b.setText(a.name);
            b.setOnClickListener(v -> {
                Accounts.signIn(a.name);
                setResult(RESULT_OK);
                finish();
            });
            list.addView(b);
        }
        setContentView(list);
    }
}
