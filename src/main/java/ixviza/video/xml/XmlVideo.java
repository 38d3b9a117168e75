/*
 * Maps one video element; its child elements give the id, in-app id, size, video file, icons and
 * icon dates.
 */
package ixviza.video.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "video")
public class XmlVideo {

	@Element
	public int id;
	@Element
	public String inAppId;
	@Element
	public long filesize;
	@Element
	public String videofile;
	@Element
	public String icon;
	@Element
	public String icon_small;
	@Element
	public long icon_small_date;
	@Element
	public long icon_big_date;
	
}
