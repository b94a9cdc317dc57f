package eu.alnerio.java.text.simplerssparser;

public final class R {

	private R() {
	}
}
