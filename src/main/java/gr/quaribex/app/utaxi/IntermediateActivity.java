/*
 * An empty activity that adds nothing to AppCompatActivity.
 */
package gr.quaribex.app.utaxi;

import androidx.appcompat.app.AppCompatActivity;

public class IntermediateActivity extends AppCompatActivity {
}
