/*
 * Runs the benchmark of each given BenchmarkRunner on a worker thread and hands each finished
 * runner to the UI thread through progress updates, where its numbers are shown.
 */
package unnamed;

import android.os.AsyncTask;

import ru.dranotra.agroslalom.activities.TestActivity;

public class BenchmarkTask extends
		AsyncTask<BenchmarkRunner, BenchmarkRunner, Integer> {

	final TestActivity activity;

	public BenchmarkTask(TestActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(BenchmarkRunner... params) {
		return runBenchmarks(params);
	}

	@Override
	protected void onProgressUpdate(BenchmarkRunner... params) {
		displayResult(params);
	}

	protected Integer runBenchmarks(BenchmarkRunner... params) {
		for (int i = 0, k = params.length; i < k; ++i) {
			params[i].benchmark();
			publishProgress(params[i]);
		}
		return 0;
	}

	protected void displayResult(BenchmarkRunner... params) {
		// Each publishProgress call in runBenchmarks passes exactly one runner, so index 0 is the
		// one that just finished.
		params[0].display();
	}
}
