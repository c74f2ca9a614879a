// Stand-in for the host platform's type: the button a message box was closed with.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
