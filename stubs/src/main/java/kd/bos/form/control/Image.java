// Stand-in for the host platform's type: an image; keeps the address it shows.
package kd.bos.form.control;

public class Image extends Control {
    private String url;

    public Image(String key) {
        super(key);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
