package com.daldator.jcms.jnews;

import com.daldator.io.ImageUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Publication;
import com.daldator.util.HtmlUtil;
import com.daldator.util.Util;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * <p>
 * <b>PubDisplayStyle</b> stores the display characteristics of a
 * publication's card: lengths, image size and whether the image is big.
 * </p>
 *
 */
public class PubDisplayStyle {

  private static final Channel channel = Channel.getChannel();
  /**
   * Read once, when the class first loads, so later changes to this property are not picked up.
   * Defaults to 200.
   */
  private static final int ABSTRACTTRUNCATE = channel.getIntegerProperty("jcms.jnews.layout.config.truncateLength", 200); 
  private String idPub;
  private int titleLength;
  private int abstractLength;
 
  private long imageWidth;
  private long imageHeight;
  private boolean image;
  private int abstractTruncate;
  private boolean isBigImage;
  
  /**
   * <p>
   * 
   * Allow to set up the characteristics of the publication's card.
   * 
   * </p>
   * 
   * @param publication
   */
  public void setSettingsPublicationCard(Publication publication) {
    
    String currentLang = channel.getCurrentUserLang();
     
    this.setIdPub(publication.getId());
    // Title and abstract lengths count plain text after HTML is stripped. For example, "<b>Hi</b>"
    // counts as 2.
    this.setTitleLength(HtmlUtil.html2text(publication.getTitle(currentLang, true)).length());
   
    this.setAbstractLength(HtmlUtil.html2text(publication.getAbstract(currentLang, true)).length()) ;
    
    String imagePubData = publication.getDataImage(currentLang, true);
    // Every field is reset first, so an instance reused for another publication keeps no values
    // from the previous one.
    this.setImage(false);
    this.setImageWidth(0);
    this.setImageHeight(0);
    this.setAbstractTruncate(ABSTRACTTRUNCATE);
    this.setIsBigImage(false);
    // With no image data, the card keeps image false, a 0x0 size and a non-big image.
    if (Util.notEmpty(imagePubData)) {
      FileDocument fd = FileDocument.getFileDocumentFromFilename(imagePubData);
      if (Util.notEmpty(fd) && fd.isImage()) {
        this.setImage(true);
        this.setImageWidth(fd.getWidth());
        this.setImageHeight(fd.getHeight());
        // an image of at least 300x150 is a big image
        if (fd.getWidth() >= 300 && fd.getHeight() >= 150) {
        this.setIsBigImage(true);
        }
      } else {
        // not a document image: read the file from the webapp path
        File fFile = new File(channel.getRealPath(publication.getDataImage(currentLang, true)));
        BufferedImage img = null;
        // A missing file, or an image that cannot be read, leaves image false.
        if (fFile.exists()) {
          img = ImageUtil.readImage(fFile);
        }
        if (img != null) {
          this.setImage(true);
          this.setImageWidth(img.getWidth());
          this.setImageHeight(img.getHeight());
          // Uses the same 300x150 threshold as the document branch, and both dimensions must reach
          // it. For example, 400x100 is not big. Change the two checks together.
          if (img.getWidth() >= 300 && img.getHeight() >= 150) {
          this.setIsBigImage(true);
        }
        }
      }
    }

  }

  /**
   * <p>
   * Return an HTML description of the settings of the publication :<br>
   * id, lengths, image, abstract truncation and big image flag.
   * </p>
   * 
   * @return String
   */
  public String pubCharacteristicsDisplay() {

    String display = "Publication Style : <br><br>";
    display += "id: " + this.idPub + "<br>";
    display += "titleLength: " + this.titleLength + "<br>";
    display += "abstractLength: " + this.abstractLength + "<br>";
    display += "image" + ": " + this.image + "<br>";
    // Width and height are shown only when an image was found.
    if (this.image) {
      display += "imageWidth: " + this.imageWidth + "<br>";
      display += "imageHeight: " + this.imageHeight + "<br>";
    }
    display += "abstractTruncate" + ": " + this.abstractTruncate + "<br>";
    display += "isBigImage" + ": " + this.isBigImage + "<br>";
    display += "<br><br>";

    return display;

  }

  /**
   * @param idPub1
   */
  public void setIdPub(String idPub1) {
    this.idPub = idPub1;
  }

  /**
   * @return idPub
   */
  public String getIdPub() {
    return this.idPub;
  }

  /**
   * @param titleLength
   */
  public void setTitleLength(int titleLength) {
    this.titleLength = titleLength;
  }

  /**
   * @return titleLength
   */
  public int getTitleLength() {
    return this.titleLength;
  }

  /**
   * @param abstractLength
   */
  public void setAbstractLength(int abstractLength) {
    this.abstractLength = abstractLength;
  }

  /**
   * @return abstractLength
   */
  public int getAbstractLength() {
    return this.abstractLength;
  }

  /**
   * @param imageWidth
   */
  public void setImageWidth(long imageWidth) {
    this.imageWidth = imageWidth;
  }

  /**
   * @return imageWidth
   */
  public long getImageWidth() {
    return this.imageWidth;
  }

  /**
   * @param imageHeight
   */
  public void setImageHeight(long imageHeight) {
    this.imageHeight = imageHeight;
  }

  /**
   * @return imageHeight
   */
  public long getImageHeight() {
    return this.imageHeight;
  }

  /**
   * Set image publication card is true or false
   * 
   * @param image
   */
  public void setImage(boolean image) {
    this.image = image;
  }
  

  /**
   * @return if image is true or false
   */
  public boolean getImage() {
    return this.image;
  }

  /**
   * Set up and allow to manage abstract to display 
   * @param abstractTruncate
   */
  public void setAbstractTruncate(int abstractTruncate) {
    this.abstractTruncate = abstractTruncate;
  }

  /**
   * @return abstract length maximal for a publication card
   */
  public int getAbstractTruncate() {
    return this.abstractTruncate;
  }

  /**
   * Determines if image for publication card to use it for big img.
   * @param isBigImage
   */
  public void setIsBigImage(boolean isBigImage) {
    this.isBigImage = isBigImage;
  }

  /**
   * @return if is big img.
   */
  public boolean getIsBigImage() {
    return this.isBigImage;
  }

}
