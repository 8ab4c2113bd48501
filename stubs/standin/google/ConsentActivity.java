// Stand-in for Play services' consent screen: asks whether an account grants a scope to the app.
package standin.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConsentActivity extends Activity
{
    public static Intent intent(Context context, String account, String scope)
    {
        return new Intent(context, ConsentActivity.class).putExtra("account", account).putExtra("scope", scope);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final String account = getIntent().getStringExtra("account");
        final String scope = getIntent().getStringExtra("scope");
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(account + " is asked to allow: " + scope);
        view.addView(text);
        Button allow = new Button(this);
        allow.setText("Allow");
        allow.setOnClickListener(v -> {
            Accounts.grant(account, scope);
            setResult(RESULT_OK);
            finish();
        });
        view.addView(allow);
        Button deny = new Button(this);
        deny.setText("Deny");
        deny.setOnClickListener(v -> finish());
        view.addView(deny);
        setContentView(view);
    }
}
