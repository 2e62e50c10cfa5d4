package unnamed;

import java.util.ArrayList;

/**
 * Doubly linked node: previous and next link neighbouring segments; it has no behaviour of its
 * own.
 */
final class Segment {
	int level;
	int count;
	int depth;
	int startIndex;
	int endIndex;
	ArrayList points;
	PanelHost sample;
	Segment previous;
	Segment next;
}
