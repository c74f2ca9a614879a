// Stand-in for the host platform's type: a form plug-in.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
