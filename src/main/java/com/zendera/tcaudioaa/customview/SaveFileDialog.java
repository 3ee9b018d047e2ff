/*
 * Shows a save dialog that proposes a filename built from the base name, pitch and tempo, shows
 * pitch, tempo and loop labels and offers a type spinner. The result goes back through the
 * caller's Message: either save button puts the edited filename in obj with arg1 0, cancel sends
 * obj null, and the dialog then dismisses itself.
 */
package com.zendera.tcaudioaa.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendera.tcaudioaa.R;

import java.util.ArrayList;

/**
 * Save/export dialog box.
 *
 */
public class SaveFileDialog extends Dialog {

  private String baseName;
  private ArrayList<String> ringtoneTypes;
  private Spinner typeSpinner;
  private int selectedType;
  private String pitchText;
  private String tempoText;
  private String loopText;
  private TextView pitchLabel;
  private TextView tempoLabel;
  private TextView loopLabel;
  private EditText filenameInput;
  private Message resultMessage;

  public SaveFileDialog(Context context, Resources resources, String baseFilename, float pitch, float tempo, String loopStart, String loopEnd, Message message) {
    super(context);

    setContentView(R.layout.file_save);
    setTitle(resources.getString(R.string.file_save_title));

    ringtoneTypes = new ArrayList<String>();
    ringtoneTypes.add(resources.getString(R.string.type_music));
    ringtoneTypes.add(resources.getString(R.string.type_alarm));
    ringtoneTypes.add(resources.getString(R.string.type_notification));
    ringtoneTypes.add(resources.getString(R.string.type_ringtone));

    this.filenameInput = (EditText) this.findViewById(R.id.filename);

    this.baseName = baseFilename;
    // "%+.0f" always shows a sign and rounds to a whole number, e.g. pitch 2 gives "Key+2" and
    // -1.4 gives "Key-1"; tempo 1.5 gives "x1.50", with the default locale's decimal separator.
    this.pitchText = String.format("Key%+.0f", pitch);
    this.tempoText = String.format("x%.2f", tempo);
    // The loop label is blank when the start is "a" or the end is "b", ignoring case; otherwise it
    // reads e.g. "0:10 ~ 0:20".
    if (loopStart.equalsIgnoreCase("a") || loopEnd.equalsIgnoreCase("b")) this.loopText = "";
    else this.loopText = loopStart + " ~ " + loopEnd;

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, ringtoneTypes);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.typeSpinner = (Spinner) this.findViewById(R.id.ringtone_type);
    this.typeSpinner.setAdapter(adapter);
    // Spinner positions follow the add order above: music 0, alarm 1, notification 2, ringtone 3.
    this.typeSpinner.setSelection(0);
    this.selectedType = 0;

    this.pitchLabel = (TextView) this.findViewById(R.id.pitch_txt);
    this.pitchLabel.setText(pitchText);

    this.tempoLabel = (TextView) this.findViewById(R.id.tempo_txt);
    this.tempoLabel.setText(tempoText);

    this.loopLabel = (TextView) this.findViewById(R.id.loop_txt);
    this.loopLabel.setText(loopText);

    // The proposed name leaves out the loop text, e.g. "song Key+2 x1.50".
    updateFileName();

    Button saveButton = (Button)this.findViewById(R.id.save);
    // mSaveListener is a field initializer, which runs before this constructor body, so it is
    // already set here.
    saveButton.setOnClickListener(mSaveListener);
    Button adButton = (Button)this.findViewById(R.id.watch_ad_and_save);
    // Both save buttons share one listener, so the sent message does not tell them apart.
    adButton.setOnClickListener(mSaveListener);
    Button cancelButton = (Button)this.findViewById(R.id.cancel);
    cancelButton.setOnClickListener(mCancelListener);

    this.resultMessage = message;
  }

  private void updateFileName() {
    filenameInput.setText(String.format("%s %s %s", this.baseName, this.pitchText, this.tempoText));
  }

  private View.OnClickListener mSaveListener = new View.OnClickListener() {
    public void onClick(View v) {
      // obj carries the field's Editable rather than a String, so the receiver reads the text the
      // user left in it.
      resultMessage.obj =filenameInput.getText();
      resultMessage.arg1 = 0;
      resultMessage.sendToTarget();
      dismiss();
    }
  };

  private View.OnClickListener mCancelListener = new View.OnClickListener() {
    public void onClick(View v) {
      // arg1 is left as the caller set it, so receivers tell cancel from save by obj being null.
      resultMessage.obj = null;
      resultMessage.sendToTarget();
      dismiss();
    }
  };
}
