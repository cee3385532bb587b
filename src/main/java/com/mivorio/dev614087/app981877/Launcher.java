/*
 * Builds the start screen's list from a string array of class names. Each name's simple name picks
 * a title string, and a tap starts the class at the same position, so titles and classNames must
 * stay in the same order.
 */
package com.mivorio.dev614087.app981877;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the screens of R.array.launcher_screens by their
 * "<SimpleName>_activity_title" strings and starts the one tapped.
 */
public class Launcher extends MivorioActivity {
  @Override
  protected void setContentView() {
    setContentView(R.layout.launcher_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.app_name);

    // Final so that the click listener can read it.
    final String[] classNames = getResources().getStringArray(R.array.launcher_screens);
    String[] titles = new String[classNames.length];
    for (int i = 0; i < classNames.length; i++) {
      // "a.b.PlayerActivity" gives "PlayerActivity" and the string PlayerActivity_activity_title,
      // and a name without a dot is used whole. A missing string makes getIdentifier return 0 and
      // getString throw.
      String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
      titles[i] = getString(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
    }
    ListView list = (ListView) findViewById(R.id.list);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(Launcher.this, classNames[position]));
      }
    });
  }
}
