/*
 * Shared state for the PDF drawing code. The content stream and document are fixed at
 * construction; fonts, icon maps, the message bundle, the project, branch and pull request, server
 * version, page number, footer image and scaled sizes are set afterwards through setters. Being
 * mutable, one instance can carry values such as the page number from one drawing step to the
 * next.
 */
package com.zalrolin.sonar.plugins.report.model;

import com.zalrolin.sonar.plugins.report.pdf.Fonts;

import es.lornelio.api.SonarQubeProject;

import java.util.Map;
import java.util.ResourceBundle;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PdfGeneratorParams {
    /**
     * Content stream and document are final and set only by the constructor; neither is checked
     * for null.
     */
    private final PDPageContentStream content;
    private final PDDocument document;
    private Fonts fonts;
    /**
     * Icon maps are keyed by string; by the Map contract, a lookup with an unknown key returns
     * null rather than failing.
     */
    private Map<String, PDImageXObject> severityIconMap;
    private Map<String, PDImageXObject> iconIssueTypeMap;
    private Map<String, PDImageXObject> iconMap;
    private ResourceBundle messages;
    private SonarQubeProject sonarQubeProject;
    private String branch;
    private String pullRequest;
    private String sonarQubeVersion;
    /**
     * Page number and the scaled width and height are ints that read as 0 until their setters are
     * called.
     */
    private int pageNumber;
    private PDImageXObject footerImage;
    private int scaledWidth;
    private int scaledHeight;

    /**
     * Only the stream and document are required here; every other field stays null or 0 until set.
     */
    public PdfGeneratorParams(PDPageContentStream content, PDDocument document) {
        this.content = content;
        this.document = document;
    }

    public PDPageContentStream getContent() {
        return content;
    }

    public PDDocument getDocument() {
        return document;
    }

    public Fonts getFonts() {
        return fonts;
    }

    public void setFonts(Fonts fonts) {
        this.fonts = fonts;
    }

    public Map<String, PDImageXObject> getSeverityIconMap() {
        return severityIconMap;
    }

    public void setSeverityIconMap(Map<String, PDImageXObject> severityIconMap) {
        this.severityIconMap = severityIconMap;
    }

    public Map<String, PDImageXObject> getIconIssueTypeMap() {
        return iconIssueTypeMap;
    }

    public void setIconIssueTypeMap(Map<String, PDImageXObject> iconIssueTypeMap) {
        this.iconIssueTypeMap = iconIssueTypeMap;
    }

    public ResourceBundle getMessages() {
        return messages;
    }

    public void setMessages(ResourceBundle messages) {
        this.messages = messages;
    }

    public Map<String, PDImageXObject> getIconMap() {
        return iconMap;
    }

    public void setIconMap(Map<String, PDImageXObject> iconMap) {
        this.iconMap = iconMap;
    }

    public SonarQubeProject getSonarQubeProject() {
        return sonarQubeProject;
    }

    public void setSonarQubeProject(SonarQubeProject sonarQubeProject) {
        this.sonarQubeProject = sonarQubeProject;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getPullRequest() {
        return pullRequest;
    }

    public void setPullRequest(String pullRequest) {
        this.pullRequest = pullRequest;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public PDImageXObject getFooterImage() {
        return footerImage;
    }

    public void setFooterImage(PDImageXObject footerImage) {
        this.footerImage = footerImage;
    }

    public int getScaledWidth() {
        return scaledWidth;
    }

    public void setScaledWidth(int scaledWidth) {
        this.scaledWidth = scaledWidth;
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    public void setScaledHeight(int scaledHeight) {
        this.scaledHeight = scaledHeight;
    }
    public void setSonarQubeVersion(String sonarQubeVersion) {
        this.sonarQubeVersion = sonarQubeVersion;
    }
}
