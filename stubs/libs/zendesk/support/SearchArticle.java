// Stand-in for a Zendesk help-centre search result: searches run on Zendesk's servers, not served here.
package zendesk.support;

public class SearchArticle {}
