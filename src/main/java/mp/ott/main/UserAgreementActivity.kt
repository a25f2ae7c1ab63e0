package mp.ott.main

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.TextView
import org.frontemusicv3.unimusic.R

/**
 * Shows the agreement text from the stored config. Accepting it stores user_agreement_accepted and
 * opens the main screen; opened from the main menu (extra "damain") the button only returns.
 */
class UserAgreementActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_agreement)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        findViewById<TextView>(R.id.user_agreement_text).text = preferences.getString("user_agreement", "")

        val fromMain = intent.getBooleanExtra("damain", false)
        val button = findViewById<Button>(R.id.user_agreement_button)
        if (fromMain)
            button.setText(R.string.back)
        button.setOnClickListener {
            if (!fromMain) {
                preferences.edit().putBoolean("user_agreement_accepted", true).apply()
                startActivity(Intent(this, MainActivity::class.java))
            }
            finish()
        }
    }
}
