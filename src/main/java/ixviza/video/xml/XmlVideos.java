/*
 * Maps the videos root: video elements sit directly inside it without a wrapper, beside one sms
 * element.
 */
package ixviza.video.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "videos")
public class XmlVideos {

	@ElementList(inline = true, name = "video")
	public List<XmlVideo> videos;
	
	@Element
	public XmlSms sms;
	
}
