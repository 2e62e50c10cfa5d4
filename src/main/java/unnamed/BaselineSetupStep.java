/*
 * Plain enum without fields, so ordinal() and values() follow the declared order.
 */
package unnamed;

/**
 * Steps of setting the baseline, declared in the order they happen.
 */
public enum BaselineSetupStep {
	PREPARE,	// подготовка
	A_WAIT,		// ожидание точки А
	A_SET,		// точка А задана
	B_WAIT,		// ожидание точки B
	B_SET		// точка B задана
}
