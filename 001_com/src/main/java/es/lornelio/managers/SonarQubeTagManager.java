/*
 * Lists the project tags in use on the server and adds tags to projects and applications. Adding
 * reads a component's current tags through api/components/show, merges in the new ones and writes
 * the full set back with api/project_tags/set. Applications take the same path as projects, and
 * every HttpException becomes a SonarQubeException.
 */
package es.lornelio.managers;

import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.components.ShowRequest;
import org.sonarqube.ws.client.projecttags.SearchRequest;
import org.sonarqube.ws.client.projecttags.SetRequest;

/**
 * Project tags (api/project_tags).
 */
public class SonarQubeTagManager extends AbstractSonarQubeManager {

	/** Largest page size api/project_tags/search accepts. */
	private static final int TAGS_PAGE_SIZE = 100;

	public SonarQubeTagManager(final WsClient wsClient) {
		super(wsClient, null);
	}

	public SonarQubeTagManager(final String url, final String token) {
		super(url, token, null);
	}

	/**
	 * The tags used on the server.
	 */
	public List<String> getAllTags() throws SonarQubeException {
		try {
			// A single page of at most TAGS_PAGE_SIZE tags is read. The protobuf list is copied
			// into an ArrayList that the caller can change.
			return new ArrayList<>(wsClient.projectTags().search(new SearchRequest().setPs(String.valueOf(TAGS_PAGE_SIZE)))
					.getTagsList());
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
	}

	/**
	 * Adds the tags to those the project (or application) already has.
	 */
	public void addTagToProject(final String key, final List<String> tags) throws SonarQubeException {
		try {
			// api/project_tags/set replaces all tags, so the current ones are read first. The
			// LinkedHashSet keeps their order, appends new tags and drops repeats: [a, b] plus [b,
			// c] gives [a, b, c].
			Set<String> merged = new LinkedHashSet<>(
					wsClient.components().show(new ShowRequest().setComponent(key)).getComponent().getTags().getTagsList());
			merged.addAll(tags);
			wsClient.projectTags().set(new SetRequest().setProject(key).setTags(new ArrayList<>(merged)));
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
	}

	public void addTagsToProjects(final List<String> keys, final List<String> tags) throws SonarQubeException {
		// Stops at the first failing key, and keys earlier in the list keep their new tags.
		for (String key : keys) {
			addTagToProject(key, tags);
		}
	}

	public void addTagsToApps(final List<String> keys, final List<String> tags) throws SonarQubeException {
		addTagsToProjects(keys, tags);
	}
}
