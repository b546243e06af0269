// Stand-in for Zendesk's screen configuration: the help centre lives on Zendesk's servers, not served here.
package zendesk.commonui;

public interface UiConfig {}
