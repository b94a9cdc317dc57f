// Stand-in for RadaeePDF's com.radaee.view.PDFVPage: a laid-out page's scale, number and width.
package com.radaee.view;

public class PDFVPage {
	protected float m_scale;
	protected int m_pageno;
	protected int m_w;

	public float GetScale() {
		return m_scale;
	}

	public int GetPageNo() {
		return m_pageno;
	}

	public int GetWidth() {
		return m_w;
	}
}
