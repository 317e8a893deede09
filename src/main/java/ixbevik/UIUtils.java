package ixbevik;

class UIUtils {
}
