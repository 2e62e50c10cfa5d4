/*
 * Screen that starts performance benchmarks from button taps. onCreate sets the layout and makes
 * this activity the click listener for all six benchmark buttons. onClick tells the buttons apart
 * by view id. It either runs one BenchmarkTask over three BenchmarkRunner entries, or starts an
 * InsertBenchmarkTask with a result label, a point outline and a size passed to execute.
 */
package ru.dranotra.agroslalom.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ru.dranotra.agroslalom.R;

import unnamed.BenchmarkTask;
import unnamed.InsertBenchmarkTask;
import unnamed.BenchmarkRunner;
import unnamed.Vector2;

/**
 * Активити с тестами производительности.
 */
public class TestActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_test);
		
		// Each button registered here needs a matching case in onClick, and the reverse, or taps
		// are silently ignored.
		findViewById(R.id.button_benchmark).setOnClickListener(this);
		findViewById(R.id.button_benchmark_insert4k).setOnClickListener(this);
		findViewById(R.id.button_benchmark_insert8k).setOnClickListener(this);
		findViewById(R.id.button_benchmark_insert8k_onesided).setOnClickListener(this);
		findViewById(R.id.button_benchmark_insert16k).setOnClickListener(this);
		findViewById(R.id.button_benchmark_insert16k_nofast).setOnClickListener(this);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.test, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The list-points item is reported as handled but triggers nothing; every other item goes
		// to the base class.
		if (item.getItemId() == R.id.menu_list_points) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_benchmark: {
			BenchmarkTask task = new BenchmarkTask(this);
			// Each runner pairs a size (4000, 8000, 16000) with the ids of its size text, time
			// text and image view.
			BenchmarkRunner[] runners = new BenchmarkRunner[]{
					new BenchmarkRunner(this, 4000f, R.id.text_4k_size,
							R.id.text_4k_time, R.id.image2k),
					new BenchmarkRunner(this, 8000f, R.id.text_8k_size,
							R.id.text_8k_time, R.id.image4k),
					new BenchmarkRunner(this, 16000f, R.id.text_16k_size,
							R.id.text_16k_time, R.id.image8k) };
			// All three runners go to a single task in this order.
			task.execute(runners);
			break;
		}

		case R.id.button_benchmark_insert4k: {
			TextView label = (TextView) findViewById(R.id.text_insert4k_points);
			// The outline points are given as x, y pairs; the number passed to execute is the size
			// for this run.
			final Vector2[] points = { new Vector2(-100, -100),
					new Vector2(-100, 100), new Vector2(1400, 600),
					new Vector2(1400, -600), };

			new InsertBenchmarkTask(this, label, points).execute(4000);
			break;
		}
		case R.id.button_benchmark_insert8k: {
			TextView label = (TextView) findViewById(R.id.text_insert8k_points);
			// This outline has three points instead of the four used by the other insert cases.
			final Vector2[] points = { new Vector2(-100, 0),
					new Vector2(1400, 700), new Vector2(1400, -700), };
			new InsertBenchmarkTask(this, label, points).execute(8000);
			break;
		}
		case R.id.button_benchmark_insert8k_onesided: {
			TextView label = (TextView) findViewById(R.id.text_insert8k_onesided_points);
			final Vector2[] points = { new Vector2(-100, -50),
					new Vector2(-100, 50), new Vector2(600, 450),
					new Vector2(600, -450), };
			new InsertBenchmarkTask(this, label, points).execute(8000);
			break;
		}
		case R.id.button_benchmark_insert16k: {
			TextView label = (TextView) findViewById(R.id.text_insert16k_points);
			// Same four points as the one-sided 8k case, so only the label and the size passed to
			// execute differ.
			final Vector2[] points = { new Vector2(-100, -50),
					new Vector2(-100, 50), new Vector2(600, 450),
					new Vector2(600, -450), };
			new InsertBenchmarkTask(this, label, points).execute(16000);
			break;
		}
		case R.id.button_benchmark_insert16k_nofast: {
			TextView label = (TextView) findViewById(R.id.text_insert16k_nofast_points);
			final Vector2[] points = { new Vector2(-100, -50),
					new Vector2(-100, 50), new Vector2(600, 450),
					new Vector2(600, -450), };
			new InsertBenchmarkTask(this, label, points).execute(4000);
			break;
		}
		}
	}
	
}
