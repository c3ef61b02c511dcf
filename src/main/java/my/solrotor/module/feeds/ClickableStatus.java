package my.solrotor.module.feeds;

/** A status whose tagged links (buddy://, Foursquare://, …) CustomProtocalHandler opens. */
public interface ClickableStatus {
}
