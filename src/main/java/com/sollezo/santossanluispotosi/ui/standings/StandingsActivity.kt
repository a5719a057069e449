/*
 * Full-screen host for basketball standings: start launches the activity from any Context, and
 * onCreate puts a BMBasketballStandingsFragment into standingsContainer with closesActivity set to
 * true.
 */
package com.sollezo.santossanluispotosi.ui.standings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.sollezo.basketball.ui.standings.BMBasketballStandingsFragment
import com.sollezo.santossanluispotosi.R

class StandingsActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, StandingsActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_standings)
        supportFragmentManager.beginTransaction().also {
            it.replace(
                R.id.standingsContainer,
                BMBasketballStandingsFragment.newInstance(closesActivity = true)
            )
            it.commit()
        }
    }
}
