/*
 * Lists the preset connection targets. When one is tapped, it starts ConnectedActivity with that
 * target's IP and port as intent extras.
 */
package meltalin.prof;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

public class Connexion extends ListActivity implements AdapterView.OnItemClickListener{

/**
 * Each entry's toString gives the text of its row, as name followed by ip:port in brackets.
 */
static final ConnexionID[] Presets = { new ConnexionID("Proto", "203.0.113.10", 5000),
		new ConnexionID("Labo", "203.0.113.11", 5000),
		new ConnexionID("Maison", "192.168.1.21", 5000) };
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setListAdapter(new ArrayAdapter<ConnexionID>(this, android.R.layout.simple_list_item_1, Presets));
        getListView().setTextFilterEnabled(true);
        getListView().setOnItemClickListener(this);
    }

	public void onItemClick(AdapterView<?> items, View view, int position, long rowId) {

		    // The clicked row's adapter item is the ConnexionID object itself, so the cast takes
		    // its fields directly.
		    ConnexionID CID = (ConnexionID) items.getItemAtPosition(position);
		    Intent intent =  new Intent(this, ConnectedActivity.class);
		    intent.setAction("meltalin.prof.START");
		    intent.putExtra("meltalin.prof.IP", CID.ip);
		    // The port is sent as a String, which ConnectedActivity reads back through toString
		    // and Integer.parseInt.
		    intent.putExtra("meltalin.prof.PORT", "" + CID.port);
		    startActivity(intent);
	}	
}
